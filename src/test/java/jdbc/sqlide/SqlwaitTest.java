package jdbc.sqlide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** sqlwait runs the statements of its SQL file once the signal flag is there. */
class SqlwaitTest {

    @Test
    void sqlwaitStoresLiteralsAsWritten() throws Exception {
        String db = "sqlwaittest";
        Path dir = Harness.workDir("sqlide");
        Files.writeString(dir.resolve("s.sql"), "create table pub.sw (v varchar(10));\n"
                + "insert into pub.sw values ('Mixed');\n");
        // sqlwait waits for the flag file, so making it before the run lets the statements run at
        // once.
        Files.createFile(dir.resolve("signalflag"));
        Harness.Run run = Harness.run(dir, Harness.commonProps(db), null, "jdbc.sqlide.sqlwait",
                "s.sql");
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery("select v from pub.sw")) {
            assertTrue(rs.next(), run.toString());
            // The value is read back in the case it was written, not upper-cased.
            assertEquals("Mixed", rs.getString(1), run.toString());
        }
    }
}
