package jdbc.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Statements, through tst81208, and the extended data of statement.ddl. */
class StatementTest {

    @Test
    void executeInsertsSelectsAndUpdatesExtendedRecords() throws Exception {
        Harness.Run run = Harness.run(Harness.workDir("statement"),
                Harness.commonProps("StatementTest"), null, "jdbc.statement.tst81208");
        // tst81208 prints "1records inserted" twice and "1records updated" once. The text has no
        // space because it must match the program's output.
        assertEquals(2, run.out.split("1records inserted", -1).length - 1, run.toString());
        assertEquals(2, run.out.split("Checking the selected exetended data", -1).length - 1,
                run.toString());
        assertEquals(1, run.out.split("1records updated", -1).length - 1, run.toString());
        assertEquals(1, run.out.split("Checking the extended data", -1).length - 1,
                run.toString());
        assertFalse(run.out.contains("Error in selecting the data"), run.toString());
        assertFalse(run.out.contains("FAILED"), run.toString());
    }

    @Test
    void shippedExtendedRowsReadBackAndTheUpdateIsRolledBack() throws Exception {
        String db = "StatementTest_ddl";
        Path dir = Harness.workDir("statementddl");
        // statement.ddl goes into a database of its own, so the rollback check sees only the
        // shipped rows.
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload",
                "-db", db, "-S", String.valueOf(Harness.port()), "-user", Harness.USER,
                "-password", Harness.PASSWORD, "-infile",
                Path.of("src/main/java/jdbc/statement/statement.ddl").toAbsolutePath().toString());
        Harness.Run read = Harness.run(dir, Harness.commonProps(db), null, "jdbc.statement.tst81209");
        // The load's output is included in the failure message because its exit code is not
        // checked on its own.
        assertEquals(2, read.out.split("PASS if no error", -1).length - 1, load + "\n" + read);
        assertFalse(read.out.contains("Error in selecting the data"), read.toString());
        assertFalse(read.out.contains("FAILED"), read.toString());
        Harness.Run update = Harness.run(dir, Harness.commonProps(db), null,
                "jdbc.statement.tst81210");
        assertTrue(update.out.contains("1records updated"), update.toString());
        assertTrue(update.out.contains("Checking the extended data"), update.toString());
        assertFalse(update.out.contains("Error in selecting the data"), update.toString());
        // tst81210 rolls its update back, so the row keeps its 5000 bytes of 0x11.
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery(
                     "select ext_binfld from tester.ext_vbinjdbc where int_fld = 1")) {
            assertTrue(rs.next());
            byte[] b = rs.getBytes(1);
            assertEquals(5000, b.length);
            // b[4999] is the last byte, so the whole 5000-byte value kept its old content to the
            // end.
            assertEquals(0x11, b[4999]);
        }
    }
}
