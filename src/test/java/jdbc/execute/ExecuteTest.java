package jdbc.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Statement.execute, executeUpdate and executeQuery, and their error paths (tst80600). */
class ExecuteTest {

    @Test
    void executeRunsDdlAndDmlAndEachMethodRefusesTheWrongKindOfStatement() throws Exception {
        String db = "ExecuteTest";
        Path dir = Harness.workDir("execute");
        Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", db, "-S",
                String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                Harness.PASSWORD, "-infile",
                Path.of("src/main/java/jdbc/execute/execute.ddl").toAbsolutePath().toString());
        Harness.Run run = Harness.run(dir, Harness.commonProps(db), null,
                "jdbc.execute.tst80600");
        String out = run.out;
        // jdbcbit comes from execute.ddl, so creating it again fails, and it holds three rows.
        assertTrue(out.contains("Table \"JDBCBIT\" already exists"), run.toString());
        assertTrue(out.contains("select count(*) from jdbcbit\nData selected is:\n3\t"),
                run.toString());
        // create table, alter table, create view and drop view each return false.
        assertEquals(4, out.split("return value of execute: false", -1).length - 1,
                run.toString());
        assertTrue(out.contains("22\t1\t"), run.toString());
        // executeUpdate on a query, executeQuery on an insert and a bad query each raise an error.
        assertEquals(3, out.split("Test status : \\*\\*PASSED\\*\\*", -1).length - 1,
                run.toString());
        // FAILED anywhere in the output fails the test, including from checks not counted above.
        assertEquals(-1, out.indexOf("FAILED"), run.toString());
    }
}
